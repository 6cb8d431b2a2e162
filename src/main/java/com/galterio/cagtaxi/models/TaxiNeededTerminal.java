/*
 * Mutable holder for three integer counts and a timestamp string, filled by the constructor and
 * changed through setters without any validation.
 */
package com.galterio.cagtaxi.models;

public class TaxiNeededTerminal
{
    private int id,
                taxiq,
            flights;
    /**
     * Kept as a plain String; no format is parsed or checked here.
     */
    private String timeStamp;

    /**
     * The first three parameters are all ints in the order id, taxiq, flights, so swapped
     * arguments still compile.
     */
    public TaxiNeededTerminal(int id, int taxiq, int flights, String timeStamp)
    {
        this.id = id;
        this.taxiq = taxiq;
        this.flights = flights;
        this.timeStamp = timeStamp;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getTaxiq()
    {
        return taxiq;
    }

    public void setTaxiq(int taxiq)
    {
        this.taxiq = taxiq;
    }

    public String getTimeStamp()
    {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp)
    {
        this.timeStamp = timeStamp;
    }

    public int getFlights() {
        return flights;
    }

    public void setFlights(int flights) {
        this.flights = flights;
    }
}
