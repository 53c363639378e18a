/*
 * Checks rules that need no reader link by calling the classes directly. The contact codec is
 * tested with an encode and decode round trip, empty input and one flipped bit. Type lookup and id
 * splitting of Transponder, RegexInputFilter on whole insertions, and the title syntax of
 * MessageDialogHelper are checked the same way. Only the dialog test builds an activity, and it is
 * left unstarted, serving only as the dialog's host.
 */
package com.bellavex.petscan.chipreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.text.SpannedString;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;

/** The chip contact codec, transponder ids, input filters and message dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void contactSurvivesTheChipCodecAndABadChecksumIsRefused() {
        // The numeric id comes back unchanged, while the text id comes back upper-cased and padded
        // with trailing spaces to a fixed width.
        ChipData chip = ChipData.decode(ChipData.encode("+441234567890", "jane.doe@vet-1"));
        assertEquals("+441234567890", chip.numericId);
        assertEquals("JANE.DOE@VET-1           ", chip.textId);

        // Empty input still decodes into both fields, each blank once trimmed.
        ChipData empty = ChipData.decode(ChipData.encode("", ""));
        assertEquals("", empty.textId.trim());
        assertEquals("", empty.numericId.trim());

        byte[] damaged = ChipData.encode("0612345678", "REX");
        // Flipping a single bit of byte 5 makes decode return null instead of altered fields.
        damaged[5] ^= 0x01;
        assertNull(ChipData.decode(damaged));
    }

    private static Transponder transponder(Transponder.TransponderType type, String id) {
        Transponder transponder = new Transponder();
        transponder.setType((byte) type.ordinal());
        transponder.setId(id);
        return transponder;
    }

    @Test
    public void transponderTypesAndIdParts() {
        // Only the start of the string is matched, so trailing text such as " 12" or " 37.0" is
        // ignored, and case matters: "fdxb" gives none.
        assertEquals(Transponder.TransponderType.iFDXB.ordinal(), Transponder.typeFromPrefix("iFDXB 12"));
        assertEquals(Transponder.TransponderType.iHDX.ordinal(), Transponder.typeFromPrefix("iHDX"));
        assertEquals(Transponder.TransponderType.WDT2.ordinal(), Transponder.typeFromPrefix("WDT2 37.0"));
        assertEquals(Transponder.TransponderType.none.ordinal(), Transponder.typeFromPrefix("fdxb"));

        Transponder fdxb = transponder(Transponder.TransponderType.FDXB, "985 000123456789");
        // For FDXB the id splits at its space into prefix and number, while for EM4102 the prefix
        // is empty and the number is the whole id.
        assertEquals("985", fdxb.getPrefix());
        assertEquals("000123456789", fdxb.getNumber());
        assertEquals("FDXB: 985 000123456789", fdxb.toString());
        Transponder em = transponder(Transponder.TransponderType.EM4102, "000 0012AB34CD");
        assertEquals("", em.getPrefix());
        assertEquals("000 0012AB34CD", em.getNumber());
        // Display names can differ from enum names: WDT2 shows as FeverCheck and none as UNKNOWN.
        assertEquals("FeverCheck", Transponder.typeName(Transponder.TransponderType.WDT2));
        assertEquals("UNKNOWN", Transponder.typeName(Transponder.TransponderType.none));
    }

    @Test
    public void inputFiltersKeepOrRejectWholeInsertions() {
        RegexInputFilter name = new RegexInputFilter("[A-Za-z0-9 @._+-]*");
        RegexInputFilter phone = new RegexInputFilter("^(\\+)?[0-9]*$");
        SpannedString field = new SpannedString("");
        // filter returns null to keep the insertion and "" to drop it; "Rex!" is dropped as a
        // whole, not only its "!".
        assertNull(name.filter("Rex 2", 0, 5, field, 0, 0));
        assertEquals("", name.filter("Rex!", 0, 4, field, 0, 0));
        assertNull(phone.filter("+3161", 0, 5, field, 0, 0));
        // The phone pattern allows a plus only as the first character.
        assertEquals("", phone.filter("31+61", 0, 5, field, 0, 0));
    }

    @Test
    public void messagesWithATitlePartShowItAsTheDialogTitle() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).get();
        // Text inside a leading [[...]] becomes the dialog title, and the rest becomes the
        // message.
        MessageDialogHelper.showMessageDialog(activity, "[[Connection error]]Reader does not respond.");
        AppHost.idle();
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        TextView body = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Connection error", title.getText().toString());
        assertEquals("Reader does not respond.", body.getText().toString());

        // Without the opening [[ the whole text, ]] included, is shown as the message.
        MessageDialogHelper.showMessageDialog(activity, "Reader didn't answer]] correctly");
        AppHost.idle();
        body = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Reader didn't answer]] correctly", body.getText().toString());
    }
}
