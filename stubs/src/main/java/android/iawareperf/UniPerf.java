// Stand-in for the device's performance service (see the class comment); not part of the libraries.
package android.iawareperf;

/**
 * Stand-in for the device's performance service, which HiARServiceProxy reaches by reflection on
 * resume and pause: it only records the last event's values.
 */
public class UniPerf {
    public static final int UNIPERF_EVENT_ON = 1;
    public static final int UNIPERF_EVENT_OFF = 0;

    private static final UniPerf INSTANCE = new UniPerf();

    /**
     * The values of the last event, null until one is sent.
     */
    public int[] lastEvent;

    public static UniPerf getInstance() {
        return INSTANCE;
    }

    public void uniPerfEvent(int eventId, String packageName, int[] values) {
        lastEvent = values;
    }
}
