/*
 * Holds the event types posted on the bus. ShowTaxiNeededDialog carries the list of terminals
 * needing taxis and returns the same list reference it was built with.
 */
package com.galterio.cagtaxi.events;

import com.galterio.cagtaxi.models.TaxiNeededTerminal;

import java.util.List;

public class GeneralEvents {

    public static class ShowTaxiNeededDialog {
        private final List<TaxiNeededTerminal> taxineededterminal;

        public ShowTaxiNeededDialog(List<TaxiNeededTerminal> taxineededterminal) {
            this.taxineededterminal = taxineededterminal;
        }

        public List<TaxiNeededTerminal> getTaxiNeededTerminal() {
            return taxineededterminal;
        }
    }


}
