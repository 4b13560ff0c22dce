/*
 * Drives the Glossary and About Us screens through the sliding menu under Robolectric and checks
 * what they show and which mail intents they start. Each test first calls open, which launches the
 * activity, clicks a menu entry and stores the shown child of the content frame in screen. Every
 * other helper looks up views inside screen, so open must run before any of them. The glossary
 * helpers read the ListView's laid-out children rather than its adapter. After each action the
 * test calls idle so that posted work and animations can finish.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import background.SettingsManager;
import com.brinovik.brinovik.R;
import tools.Enumerators.AppType;
import ui.Activities.BaseActivity;
import ui.CustomView.CellGlossary;

/**
 * The Glossary (words, live search, expansion, links between words, empty search) and About Us.
 */
public class GlossaryAboutTest extends AppTestBase {

    /**
     * Set by open; it starts null in every test instance, and the search loop in open depends on
     * that to stop.
     */
    private View screen;

    private void open(int menuButton) {
        // The pauses let the menu slide in and the chosen screen be attached before the frame is
        // searched.
        launch();
        activity.showMenu();
        idle(500);
        activity.menuFragment.getView().findViewById(menuButton).performClick();
        idle(800);
        ViewGroup frame = (ViewGroup) activity.findViewById(BaseActivity.ID_CONTENTFRAME);
        // Stops at the first shown child, so screens kept hidden in the frame are skipped.
        for (int i = 0; screen == null; i++)
            if (frame.getChildAt(i).isShown())
                screen = frame.getChildAt(i);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private ListView list() {
        return (ListView) screen.findViewById(R.id.listWords);
    }

    private void type(String text) {
        ((EditText) screen.findViewById(R.id.editText_search_glossary)).setText(text);
        // setText fires the search field's listeners, and the pause lets the filtered list lay out
        // again.
        idle(300);
    }

    /** The shown words, as their cells title them. */
    private List<String> words() {
        List<String> words = new ArrayList<String>();
        // Only laid-out rows are counted, so callers filter the list first or check just its first
        // few rows.
        for (int i = 0; i < list().getChildCount(); i++)
            words.add(((TextView) list().getChildAt(i).findViewById(R.id.TextView_Glossary_Word)).getText().toString());
        return words;
    }

    private CellGlossary cell(String word) {
        // Compares the cell's word model instead of its displayed title, and returns null when the
        // word is not laid out.
        for (int i = 0; i < list().getChildCount(); i++)
            if (((CellGlossary) list().getChildAt(i)).word.getWord().equals(word))
                return (CellGlossary) list().getChildAt(i);
        return null;
    }

    private void tap(String word) {
        // The position is taken from the cell itself, so it stays correct after filtering; the row
        // id passed is 0.
        list().performItemClick(cell(word), list().getPositionForView(cell(word)), 0);
        idle(300);
    }

    private boolean expanded(String word) {
        // False when the cell is not laid out and also when its expandable zone is hidden.
        return cell(word) != null && cell(word).findViewById(R.id.CellGlossary_ExpandableZone).isShown();
    }

    private TextView explanation(String word) {
        return (TextView) cell(word).findViewById(R.id.TextView_Glossary_Explanation);
    }

    /** Taps the link of an explanation showing the given text. */
    private void tapLink(String word, String linkText) {
        // The explanation must hold ClickableSpan links, so its text is read as a Spanned.
        Spanned text = (Spanned) explanation(word).getText();
        // Clicks every span whose covered text equals linkText; if none match, nothing is clicked
        // and a later assertion fails.
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(linkText))
                span.onClick(explanation(word));
        idle(300);
    }

    private Intent mail(int button) {
        screen.findViewById(button).performClick();
        // Asserts ACTION_SENDTO here, so callers only need to check the recipient and the extras.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        return mail;
    }

    @Test
    public void glossaryListsTheWordsAlphabeticallyAndTheSearchFiltersThemLive() {
        open(R.id.Button_Glossary);
        // The unfiltered glossary has 26 words, and its first three rows show alphabetical order.
        assertEquals(26, list().getCount());
        assertEquals(Arrays.asList("Associated Gas", "Billion Cubic Metres (bcm)", "Boil-Off Gas (BOG)"), words().subList(0, 3));
        // The hint is visible only while the field is empty, and the delete button only while it
        // has text.
        View hint = screen.findViewById(R.id.hint_search_glossary), delete = screen.findViewById(R.id.editText_search_glossary_delete);
        assertTrue(hint.isShown());
        assertFalse(delete.isShown());

        // Lower-case "lng" matches the upper-case acronyms, so the match ignores case.
        type("lng");
        assertEquals(Arrays.asList("Floating LNG (FLNG)", "Liquefied Natural Gas (LNG)"), words());
        assertFalse(hint.isShown());
        assertTrue(delete.isShown());

        // Clearing the field brings back all 26 words and the hint.
        delete.performClick();
        idle(300);
        assertEquals(26, list().getCount());
        assertTrue(hint.isShown());
    }

    @Test
    public void aTapExpandsAWordAndALinkInItsExplanationOpensTheLinkedWord() {
        open(R.id.Button_Glossary);
        type("hub");
        assertEquals(Arrays.asList("Henry Hub", "Hub"), words());
        tap("Hub");
        assertTrue(expanded("Hub"));
        assertTrue(explanation("Hub").getText().toString().startsWith("A point where several pipelines meet"));
        // A second tap on an expanded word collapses it.
        tap("Hub");
        assertFalse(expanded("Hub"));

        // With Hub expanded again, its TTF link clears the search so the linked word is listed. It
        // expands that word and collapses Hub, so only one word is open at a time.
        tap("Hub");
        tapLink("Hub", "TTF");
        assertEquals("", text(R.id.editText_search_glossary));
        assertTrue(expanded("Title Transfer Facility"));
        assertFalse(expanded("Hub"));
    }

    @Test
    public void aSearchThatFindsNothingOffersToMailThePublisherTheWord() {
        open(R.id.Button_Glossary);
        type("Methanol");
        assertEquals(0, list().getCount());
        // texts gathers the text of every view under screen, which includes the empty-result
        // message.
        assertTrue(texts(screen).contains("No word found for \"Methanol\""));
        Intent mail = mail(R.id.Button_empty_glossary_add);
        assertEquals("mailto:editorial@meridian-insight.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("\"Methanol\""));
    }

    @Test
    public void searchMatchesWordsAndAcronymsAndLinksNameAWordOrItsAcronym() {
        open(R.id.Button_Glossary);
        // "  BCM " finds the word whose acronym is bcm, so surrounding spaces are trimmed and case
        // is ignored.
        type("  BCM ");
        assertEquals(Arrays.asList("Billion Cubic Metres (bcm)"), words());
        // A partial word matches every entry that contains it.
        type("liquefie");
        assertEquals(Arrays.asList("Liquefied Natural Gas (LNG)", "Liquefied Petroleum Gas (LPG)"), words());

        type("unconventional");
        tap("Unconventional Gas");
        tapLink("Unconventional Gas", "coal bed methane"); // word://CBM, an acronym
        assertTrue(expanded("Coal Bed Methane"));
        // Calling the handler directly with a lower-case full name and a trailing slash shows that
        // links resolve by name as well as by acronym.
        cell("Coal Bed Methane").handleLinkClicked("word://henry hub/");
        idle(300);
        assertTrue(expanded("Henry Hub"));
    }

    @Test
    public void aboutUsShowsTheGasMattersTextsAndMailsThePublisher() {
        // The build values are set before the screen opens so the support mail body can report
        // them.
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Tablet 7");
        open(R.id.Button_AboutUs);
        // The expected app name ends with a space.
        assertEquals("Gas Matters ", text(R.id.textView_app_name));
        assertTrue(text(R.id.textView_text).startsWith("Gas Matters delivers the latest news"));

        Intent feedback = mail(R.id.button_aboutus_content_feedback);
        assertEquals("mailto:editorial@meridian-insight.example", feedback.getDataString());
        assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Content feedback"));

        Intent support = mail(R.id.button_aboutus_technical_support);
        assertEquals("mailto:support@meridian-insight.example", support.getDataString());
        // The support body carries the manufacturer and model joined by a space, then the app
        // version on the next line.
        assertTrue(support.getStringExtra(Intent.EXTRA_TEXT).contains("Device: Acme Tablet 7\nApp version: 1.0"));
    }

    @Test
    public void aboutUsOfLngBusinessReview() {
        // appType is set before open, and it decides the title and text the screen shows.
        SettingsManager.appType = AppType.AppTypeLNG;
        open(R.id.Button_AboutUs);
        assertEquals("LNG Business Review ", text(R.id.textView_app_name));
        assertTrue(text(R.id.textView_text).startsWith("LNG Business Review delivers commercial insight"));
    }

    @Test
    public void aboutUsOfGasMattersToday() {
        SettingsManager.appType = AppType.AppTypeGMT;
        open(R.id.Button_AboutUs);
        assertEquals("Gas Matters Today ", text(R.id.textView_app_name));
        assertTrue(text(R.id.textView_text).startsWith("Gas Matters Today is a global gas and LNG news"));
    }
}
