/*
 * Launches the app the way the launcher does, then checks two things: the first screen shows the
 * seeded latest articles under their section headings without the hidden full-issue article, and
 * the opened menu lists every section.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The app started as the launcher starts it.
 */
public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsSeededLatestUnderSectionsAndTheMenu() {
        launch();
        List<String> screen = texts(activity.getWindow().getDecorView());
        // The section title must be the first text in the window, ahead of any article or heading.
        assertEquals("Latest", screen.get(0));
        assertTrue(screen.toString(), screen.containsAll(Arrays.asList("February 2026",
                "West African licensing round draws majors", "June 2025", "Liquefaction train start-up on Gulf Coast")));
        // The hidden "full digital issue" article of the seed is not listed.
        assertTrue(screen.stream().noneMatch(t -> t.startsWith("Full Digital Issue")));

        activity.showMenu();
        idle(500);
        List<String> menu = texts(activity.menuFragment.getView());
        assertTrue(menu.toString(), menu.containsAll(Arrays.asList("Latest", "My Filters", "Library", "Search",
                "History", "Glossary", "About Us", "Login")));
    }
}
