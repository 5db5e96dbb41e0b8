package com.quabevel.bingwanext.ui

import android.view.View
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.quabevel.bingwanext.R
import com.quabevel.bingwanext.databinding.FragmentShopContainerBinding

/**
 * The shop: conversations, orders, the online shop and the shop settings as tabs. It stands in the
 * main screen's fragment container, where a conversation opens its thread (ShopChatFragment).
 */
class ShopContainerFragment : Fragment(R.layout.fragment_shop_container) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentShopContainerBinding.bind(view)
        showTabs(binding.tabLayout, binding.viewPager, listOf(
            "Chats" to "app.chat.ShopChatFragment",
            "Orders" to "com.quabevel.bingwanext.ui.shop.ShopOrdersFragment",
            "Online shop" to "app.obvenix.shop.ObveNixShopFragment",
            "Settings" to "app.chat.ShopSettingsContainerFragment"
        ))
    }
}
