/*
 * Drives the add-router screen through AppHost. Each test opens AddNewRoutingActivity directly,
 * clicks one of its two buttons, and lets the host's looper and activity handling carry the flow
 * from there. StickShadow.devices decides what the LAN search finds. The code path goes through
 * AddRoutingByCodeActivity, whose static code listener the test registers before any screen opens,
 * so the saved code can be read back.
 */
package com.brivatia.pgymanager;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.brivatia.pgymanager.activity.AddNewRoutingActivity;
import com.brivatia.pgymanager.activity.AddRoutingByCodeActivity;
import com.brivatia.pgymanager.stick.Stick;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a router: LAN discovery (through the native library's stand-in) or a typed code. */
@RunWith(RobolectricTestRunner.class)
public class AddRouterTest {
    /**
     * A new AppHost for each test instance resets the app's static state before any screen opens.
     */
    private final AppHost host = new AppHost();

    @Before
    public void noRouterOnTheNetwork() {
        // An empty array means LAN discovery finds nothing unless a test fills devices before it
        // clicks.
        StickShadow.devices = new Stick[0];
    }

    private AddNewRoutingActivity openAddRouter() {
        return (AddNewRoutingActivity) host.start(new Intent(host.app, AddNewRoutingActivity.class));
    }

    @Test
    public void aRouterFoundOnTheNetworkIsHandedBack() {
        StickShadow.devices = new Stick[]{new Stick("kvm-0001")};
        AddNewRoutingActivity add = openAddRouter();
        add.findViewById(R.id.btn_lan_routing).performClick();
        // Discovery does not finish within the click, so await polls in real time until the screen
        // finishes with its result; a single settle could return before the search ends.
        host.await(add::isFinishing, 5);
        Intent result = shadowOf(add).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Found devices come back as a Parcelable array under stick_data; the first one's index
        // must equal the one discovery was given.
        Stick[] sticks = (Stick[]) result.getParcelableArrayExtra("stick_data");
        assertEquals("kvm-0001", sticks[0].index);
    }

    @Test
    public void aSearchThatFindsNothingSaysSoAndCloseLeaves() {
        AddNewRoutingActivity add = openAddRouter();
        add.findViewById(R.id.btn_lan_routing).performClick();
        // 300 ms of looper time in three 100 ms steps lets the search dialog come up and start
        // searching before the result is polled.
        host.run(Duration.ofMillis(300));
        // With no devices the dialog shows the not-found panel in place of the search panel; await
        // waits for that switch.
        host.await(() -> add.discoverDialog.findViewById(R.id.ll_no_found_routing).getVisibility() == View.VISIBLE, 5);
        assertEquals(View.GONE, add.discoverDialog.findViewById(R.id.ll_search).getVisibility());
        add.discoverDialog.findViewById(R.id.btn_close).performClick();
        // Close on the not-found panel finishes the whole add screen, not only its dialog.
        assertTrue(add.isFinishing());
    }

    @Test
    public void aTypedCodeIsGroupedCheckedAndHandedOn() {
        List<String> codes = new ArrayList<>();
        // Registered before the screens start, so the code saved later lands in this list.
        AddRoutingByCodeActivity.setCodeListener(codes::add);
        AddNewRoutingActivity add = openAddRouter();
        add.findViewById(R.id.btn_code_routing).performClick();
        // settle opens the activity that the click started and returns it as the top one.
        AddRoutingByCodeActivity byCode = (AddRoutingByCodeActivity) host.settle();
        EditText code = byCode.findViewById(R.id.edit_code);
        // Saving with an empty field shows the empty-code toast and goes no further.
        byCode.findViewById(R.id.btn_save).performClick();
        assertEquals(byCode.getString(R.string.String_Code_No_Null), ShadowToast.getTextOfLatestToast());
        code.setText("ABCD1234");
        // The field inserts a dash after every four characters while text is set, so eight
        // characters become two groups.
        assertEquals("ABCD-1234", code.getText().toString());
        byCode.findViewById(R.id.btn_save).performClick();
        // Eight characters are too few: the hint toast comes instead of a save.
        assertEquals(byCode.getString(R.string.String_Code_Tips), ShadowToast.getTextOfLatestToast());
        code.append("EF567");
        // Appending five characters gives thirteen, but the field keeps only three groups of four,
        // so the trailing 7 is dropped.
        assertEquals("ABCD-1234-EF56", code.getText().toString());
        byCode.findViewById(R.id.btn_save).performClick();
        // settle lets the code screen's finish, and whatever it sets off on the add screen, run to
        // the end.
        host.settle();
        // The listener gets the code once, with the dashes removed.
        assertEquals(List.of("ABCD1234EF56"), codes);
        assertTrue("the add screen closes with it", add.isFinishing());
    }
}
