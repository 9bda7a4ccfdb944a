/*
 * An empty BaseActivity subclass, opened from Home's remove-ads link and used as the host in
 * MqttClientTest.
 */
package com.ea.easmarthome.ui.subscription

import com.ea.easmarthome.ui.base.BaseActivity

class SubscriptionActivity : BaseActivity()
