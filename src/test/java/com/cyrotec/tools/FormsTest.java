/*
 * Each test puts a Form2 into a fresh container and compares the texts on screen, collected by
 * texts(). It then drives the widgets as a user would: clicks, picker dialogs confirmed through
 * ok(), or keys typed by type(). Finally it compares getJson with the expected JSON, both parsed
 * into JsonObject. The last test builds the four select fields from an empty attribute set and
 * checks that they show no choice.
 */
package com.cyrotec.tools;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrotec.tools.forms2.Form2;
import com.cyrotec.tools.forms2.Form2FieldSelectMultipleInt;
import com.cyrotec.tools.forms2.Form2FieldSelectMultipleString;
import com.cyrotec.tools.forms2.Form2FieldSelectSingleInt;
import com.cyrotec.tools.forms2.Form2FieldSelectSingleString;
import com.cyrotec.tools.objects.BdbDateRange;
import com.cyrotec.tools.objects.BdbTimeRange;
import com.cyrotec.tools.objects.BdbTraduction;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Form2 with the field kinds the app does not use: drawn, edited on screen and read back by getJson.
 */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own activity
     * and container.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final LinearLayout container = new LinearLayout(activity);

    /**
     * The container becomes the activity's content before the form is built, so the views drawn
     * into it sit in a shown window when they are clicked.
     */
    private Form2 form() {
        activity.setContentView(container);
        return new Form2(activity);
    }

    /** A dialog's button; the click arrives through the main looper. */
    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's listener runs from a message posted to the main looper; without idling it,
        // the field would not have its new value when the assertions run.
        ShadowLooper.idleMainLooper();
    }

    private static void pickTime(View display, int hour, int minute) {
        display.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker only holds the new value; the field takes it when ok() presses the positive
        // button.
        dialog.updateTime(hour, minute);
        ok(dialog);
    }

    private static void pickDate(View display, int year, int month, int day) {
        display.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so callers pass calendar months: pickDate(..., 2015,
        // 4, 2) sets index 3 and the field shows Apr 2, 2015.
        dialog.updateDate(year, month - 1, day);
        ok(dialog);
    }

    /** Types on the keyboard into the field's box, after clearing it. */
    private static void type(View field, String keys) {
        EditText edit = field.findViewById(R.id.edit);
        // Clearing first makes the keys replace the old value, so typing "42" over 18 gives 42,
        // not 1842.
        edit.setText("");
        // Each character becomes key down and key up events, so the text arrives as key presses
        // and not through setText.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(keys.toCharArray()))
            edit.dispatchKeyEvent(key);
    }

    private static JsonObject json(String text) {
        // Parsing both sides makes key order and spacing irrelevant, and Gson's lenient reader
        // accepts the unquoted keys and single quotes of the expected literals.
        return new Gson().fromJson(text, JsonObject.class);
    }

    @Test
    public void timesAndRangesArePickedAndReadBack() {
        Form2 form = form();
        View time = form.addTime("hora", "Hora", null, "10:30");
        View times = form.addTimeRange("horario", "Horario", null, new BdbTimeRange("09:00", "14:00"),
                false, "de", null, true, "a", "sin fin");
        View dates = form.addDateRange("fechas", "Fechas", new BdbDateRange("2015-03-01", "2015-03-31"),
                new BdbDateRange(), true, "del", "sin inicio", false, "al", null);
        form.draw(container);
        // Texts appear in tree order, label first, with each range end carrying its prefix, e.g.
        // "del Sun, Mar 1, 2015".
        assertEquals("[Hora, 10:30 AM, Horario, de 9:00 AM, a 2:00 PM, Fechas, del Sun, Mar 1, 2015, al Tue, Mar 31, 2015]",
                texts(container).toString());

        pickTime(time, 9, 5);
        pickTime(times.findViewById(R.id.display_left), 8, 30);
        // Clearing the right end shows its "sin fin" text and leaves only start in the JSON,
        // written with seconds as "08:30:00", while the single time stays "09:05".
        times.findViewById(R.id.delete_right).performClick();
        pickDate(dates.findViewById(R.id.display_right), 2015, 4, 2);
        // Clearing the left date shows "sin inicio" and drops start, so fechas keeps only stop.
        dates.findViewById(R.id.delete_left).performClick();
        assertEquals("[Hora, 9:05 AM, Horario, de 8:30 AM, sin fin, Fechas, sin inicio, al Thu, Apr 2, 2015]",
                texts(container).toString());
        assertEquals(json("{hora: '09:05', horario: {start: '08:30:00'}, fechas: {stop: '2015-04-02'}}"), json(form.getJson()));
    }

    @Test
    public void numbersNullablesHiddenAndTranslationsAreEditedAndReadBack() {
        Form2 form = form();
        View integer = form.addTextInt("edad", "Edad", null, 18);
        View decimal = form.addTextDouble("peso", "Peso", 70.5, null);
        // Hijos starts at 2 with its unit shown; clicking the checkbox below hides the number and
        // unit and makes the JSON value null.
        View nullInt = form.addNullOrInt("hijos", "Hijos", 2, "Sin datos", "hijos", 0);
        // Altura starts null, showing only "Sin datos"; the click reveals the box, and 1.75 then
        // appears with its unit m.
        View nullDouble = form.addNullOrDouble("altura", "Altura", null, "Sin datos", "m", 1.7);
        // A hidden field adds nothing to the shown texts but still writes tipo: 'perfil' into the
        // JSON.
        form.addHiddenString("tipo", "perfil");
        View traduction = form.addTraduction("titulo", "Título", new BdbTraduction[]{new BdbTraduction("es", "Hola")});
        form.draw(container);
        assertEquals("[Edad, 18, Peso, 70.5, Hijos, Sin datos, 2, hijos, Altura, Sin datos, Título, Hola]",
                texts(container).toString());

        type(integer, "42");
        type(decimal, "2.5");
        nullInt.findViewById(R.id.checkbox).performClick();
        nullDouble.findViewById(R.id.checkbox).performClick();
        type(nullDouble, "1.75");

        traduction.performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) popup.findViewById(R.id.langs)).setSelection(2);
        popup.findViewById(R.id.add).performClick();
        LinearLayout items = popup.findViewById(R.id.items);
        ((EditText) items.getChildAt(1).findViewById(R.id.text)).setText("Bonjour");
        // Deleting the first row leaves one entry, so titulo holds only the fr text.
        items.getChildAt(0).findViewById(R.id.delete).performClick();
        ok(popup);
        assertEquals("[Edad, 42, Peso, 2.5, Hijos, Sin datos, Altura, Sin datos, 1.75, m, Título, Bonjour]",
                texts(container).toString());
        assertEquals(json("{edad: 42, peso: 2.5, hijos: null, altura: 1.75, tipo: 'perfil', titulo: [{lang: 'fr', text: 'Bonjour'}]}"),
                json(form.getJson()));
    }

    @Test
    public void choicesFromALayoutShowNothingChosen() {
        // An empty attribute set acts like inflation from a layout that sets no values.
        AttributeSet attrs = Robolectric.buildAttributeSet().build();
        assertEquals("", new Form2FieldSelectSingleInt(activity, attrs).mDisplay.getText().toString());
        assertEquals("", new Form2FieldSelectSingleString(activity, attrs).mDisplay.getText().toString());
        assertEquals("", new Form2FieldSelectMultipleInt(activity, attrs).mDisplay.getText().toString());
        assertEquals("", new Form2FieldSelectMultipleString(activity, attrs).mDisplay.getText().toString());
    }

    /** The texts shown, in order (the narrow space before AM/PM written as a space). */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Any view that is not VISIBLE is skipped together with its children, which is why hidden
        // units and boxes are missing from the lists.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        // Empty TextViews, including empty EditTexts, are left out; an EditText is a TextView, so
        // typed values are collected.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString().replace('\u202f', ' '));
        // Children are visited in index order after their parent, giving screen order for these
        // vertical layouts.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
