/*
 * Checks under Robolectric that each generated view binding inflates its layout and wires its
 * fields to the inflated views.
 */
package com.welvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.welvarel.app.databinding.ActivityMainBinding;
import com.welvarel.app.databinding.AdminNotificationBinding;
import com.welvarel.app.databinding.DepositWithdrawalBinding;
import com.welvarel.app.databinding.GaliResultNotificationBinding;
import com.welvarel.app.databinding.LiveChatItemBinding;
import com.welvarel.app.databinding.WiningNotificationBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each view binding inflates its layout and binds its views. */
@RunWith(RobolectricTestRunner.class)
public class BindingsTest {

    @Test
    public void eachBindingInflatesItsLayout() {
        LayoutInflater inflater = LayoutInflater.from(Host.app());
        FrameLayout parent = new FrameLayout(Host.app());

        // Inflating with attach set to true makes the binding's root the parent's first child,
        // which the next assertion checks.
        ActivityMainBinding main = ActivityMainBinding.inflate(inflater, parent, true);
        assertSame(main.getRoot(), parent.getChildAt(0));
        // The layout nests the web view directly inside the swipe container; this assertion fixes
        // that nesting.
        assertSame(main.swipeContainer, main.webView.getParent());

        // These three only need to inflate without throwing; their views are not inspected.
        AdminNotificationBinding.inflate(inflater);
        GaliResultNotificationBinding.inflate(inflater);
        WiningNotificationBinding.inflate(inflater);
        assertEquals(R.id.trans_root, DepositWithdrawalBinding.inflate(inflater).transRoot.getId());
        // Inflating with a null parent and then calling bind exercises bind on its own. The root
        // being layoutAdmin means that view is the layout's top element.
        LiveChatItemBinding chat = LiveChatItemBinding.bind(inflater.inflate(R.layout.live_chat_item, null));
        assertSame(chat.getRoot(), chat.layoutAdmin);
    }
}
