package com.welderex.ase.result

/** 评测结果 */
class IseResult(
    /** 总分 */
    val total_score: Float,
)
