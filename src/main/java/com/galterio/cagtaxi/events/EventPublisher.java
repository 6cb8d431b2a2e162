/*
 * Wraps a Guava EventBus. Callers register subscriber objects, and publishTaxiNeededDialog posts a
 * ShowTaxiNeededDialog event, which the bus hands to each registered method that subscribes to
 * that type. getInstance lazily builds one shared publisher and is synchronized so concurrent
 * first calls get the same instance. The public constructor lets other code build a publisher on a
 * bus of its own.
 */
package com.galterio.cagtaxi.events;

import com.galterio.cagtaxi.models.TaxiNeededTerminal;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import java.util.List;

public class EventPublisher {
    private final EventBus eventBus;

    private static EventPublisher instance;

    public static synchronized EventPublisher getInstance() {
        if (instance == null) {
            instance = new EventPublisher(new EventBus("FrescoEventBus"));
        }
        return instance;
    }

    public EventPublisher(EventBus eventbus) {
        this.eventBus = eventbus;
    }

    public void register(Object object) {
        Preconditions.checkNotNull(eventBus, "Subscriber can not be null!.");
        eventBus.register(object);
    }

    /**
     * Guava throws IllegalArgumentException for an object that is not registered. Both catches
     * make a repeat or null unregister a silent no-op.
     */
    public void unregister(Object object) {
        try {
            Preconditions.checkNotNull(object, "Subscriber can not be null!.");
            eventBus.unregister(object);
        } catch (IllegalArgumentException e) {

        } catch (NullPointerException e) {

        }
    }

    /**
     * Publishes ShowTaxiNeededDialog to the eventBus for showing Taxi Needed Dialog.
     *
     * @param taxineededterminal
     */
    public void publishTaxiNeededDialog(final List<TaxiNeededTerminal> taxineededterminal) {
        publish(new GeneralEvents.ShowTaxiNeededDialog(taxineededterminal));
    }
    /**
     * A plain EventBus delivers on the posting thread, so subscribers run on the caller's thread.
     * An event with no subscriber is reposted as a DeadEvent.
     */
    private void publish(final Object event) {
        Preconditions.checkNotNull(eventBus, "EventBus is not valid. Call getInstance() method first!.");
        eventBus.post(event);
    }

}
