package com.ea.easmarthome.objects

import android.content.Intent
import com.ea.easmarthome.enums.MenuItemAction

/**
 * A row of a settings list: it opens intent when it has one, else it does menuItemAction.
 */
class ListItem(
    val title: String,
    val intent: Intent? = null,
    val menuItemAction: MenuItemAction? = null
)
