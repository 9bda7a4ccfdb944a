/*
 * An activity with no behaviour beyond what BaseActivity gives it.
 */
package com.ea.easmarthome.ui.common

import com.ea.easmarthome.ui.base.BaseActivity

class EditValueActivity : BaseActivity()
