/*
 * Shows a three-tab settings screen, pairing a view pager with a tab strip whose labels come from
 * a parallel title list. The view binding exists only between onCreateView and onDestroyView, and
 * setupTabs runs in onViewCreated, once the binding is set. Each tab's fragment is built on demand
 * by one of the nested factory objects, and each call returns a new instance.
 */
package app.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.quabevel.bingwanext.databinding.FragmentShopSettingsContainerBinding
import com.google.android.material.tabs.TabLayoutMediator

class ShopSettingsContainerFragment : Fragment() {

    private var _binding: FragmentShopSettingsContainerBinding? = null
    /**
     * Throws if read outside the onCreateView to onDestroyView window, when the backing field is
     * null.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentShopSettingsContainerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so dropping the binding here stops it from keeping a
        // destroyed view hierarchy.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupTabs()
    }

    private fun setupTabs() {
        // Pages and titles are matched by index, so both lists must keep the same order and
        // length: position 0 is the SMS shop tab with the "SMS Shop" title.
        val pages = listOf(
            SmsShopTabFactory,
            SmsTemplatesTabFactory,
            OnlineShopTabFactory
        )
        val titles = listOf("SMS Shop", "SMS Templates", "Online Shop")

        // Passing this fragment ties the pages to its child fragment manager and lifecycle, not
        // the activity's.
        binding.pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = pages.size
            override fun createFragment(position: Int): Fragment {
                return pages[position].invoke()
            }
        }
        // The mediator labels each tab with the title at the same position and links tab selection
        // to the pager once attached.
        TabLayoutMediator(binding.tabs, binding.pager) { tab, position ->
            tab.text = titles[position]
        }.attach()
    }

    private object SmsShopTabFactory : () -> Fragment {
        override fun invoke(): Fragment = ShopSettingsFragment()
    }

    private object SmsTemplatesTabFactory : () -> Fragment {
        override fun invoke(): Fragment = ShopSmsSettingsFragment()
    }

    private object OnlineShopTabFactory : () -> Fragment {
        override fun invoke(): Fragment = OnlineShopSettingsFragment()
    }
}
