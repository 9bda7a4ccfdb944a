/*
 * An empty BaseActivity subclass, opened from Home's update button.
 */
package com.ea.easmarthome.ui.device

import com.ea.easmarthome.ui.base.BaseActivity

class CheckForUpdatesActivity : BaseActivity()
