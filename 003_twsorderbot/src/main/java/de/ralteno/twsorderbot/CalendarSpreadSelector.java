/*
 * Keeps a list of calendar spread combos given through setCombos and picks one by its index field
 * for logging.
 */
package de.ralteno.twsorderbot;

import de.ralteno.twsorderbot.utils.CalendarSpreadCombo;
import de.ralteno.twsorderbot.utils.LogFrameCalendarCompanion;

import java.util.List;
import java.util.logging.Logger;

public class CalendarSpreadSelector {

    private static Logger logger = Logger.getGlobal();

    private LogFrameCalendarCompanion companion;
    private List<CalendarSpreadCombo> combos;

    public final void prepare() {
        // always fails: no companion frame is ever set
        throw new NullPointerException();
    }
    /**
     * Logs the index, then takes the first combo whose getIndex equals it; orElseThrow throws
     * NoSuchElementException when none match, and setCombos must be called first.
     */
    public final void selectCombo(int index) {
        logger.info("" + index);
        CalendarSpreadCombo combo = combos.stream().filter((c) -> {if (c.getIndex() == index) {return true;} else {return false;} }).findFirst().orElseThrow();
        logger.info(combo.toString());
        // always fails: no companion frame is ever set
        throw new NullPointerException();
    }

    public final void setCombos(List<CalendarSpreadCombo> combos) {
        this.combos = combos;
    }

}
