/*
 * Fixes the page setup order in onCreate. The layout comes first so initViews can find views, then
 * initData fills them.
 */
package com.welderex.framework.base

import android.os.Bundle

/** 页面基类：创建时设置布局，再初始化视图和数据 */
abstract class AppBaseActivity : AppDispatcherActivity() {

    abstract fun getLayoutResId(): Int

    abstract fun initViews()

    abstract fun initData()

    fun getTag(): String = TAG

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
        initViews()
        initData()
    }
}
