/**
 * The menu texts of GameCanvas2, row by row.
 */
public final class MenuLabels {
    /** The main menu, in the order selectMenuItem handles its rows. */
    public static String[] mainLabels = { "NEW GAME", "INSTRUCTIONS", "SOUND: ON", "HIGH SCORES", "GLOBAL SCORECARD", "ABOUT", "EXIT" };

    /** Rows 0, 1 and 5 while a race is paused, and row 2 while sound is off. */
    public static String[] inGameLabels = { "RESUME", "HELP", "SOUND: OFF", "HIGH SCORES", "GLOBAL SCORECARD", "QUIT RACE", "EXIT" };

    /** The in-race options menu (state 116). */
    public static String[] optionLabels = { "RESUME", "NEW TRACK", "MAIN MENU", "EXIT" };

    /** One for each track image, l1 to l3. */
    public static String[] trackLabels = { "MOUNTAINS", "DAY CITY", "NIGHT CITY" };
}
