/*
 * Extends OrderFragment so that, when it is built through newInstance with openAddForm set, it
 * opens the add form once its view is ready.
 */
package com.evvivan.warranty.ui.main

import android.os.Bundle
import android.view.View

/** 工单页，可通过参数在创建后自动打开新增表单 */
class OrderCenterFragment : OrderFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The savedInstanceState check keeps a recreated fragment from reopening the form; posting
        // runs openAddForm after view setup has finished.
        if (arguments?.getBoolean(ARG_OPEN_ADD, false) == true && savedInstanceState == null) {
            view.post { openAddForm() }
        }
    }

    companion object {
        private const val ARG_OPEN_ADD = "arg_open_add"

        fun newInstance(openAddForm: Boolean = false) = OrderCenterFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_OPEN_ADD, openAddForm)
            }
        }
    }
}
