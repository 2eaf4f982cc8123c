package com.pelvaro.wi.util;

/**
 *  Trace output for named facilities.  A facility's tracing is switched on by
 *  setting the JVM system property "com.pelvaro.wi.util.Trace." followed by the
 *  facility name to "true", for example
 *  -Dcom.pelvaro.wi.util.Trace.Authentication=true.  It is off by default.
 */
public class Trace
{

    /**
     *  The prefix of the system property that switches a facility's tracing on.
     */
    private static final String PROPERTY_PREFIX = "com.pelvaro.wi.util.Trace.";

    /**
     *  Check whether tracing is switched on for a facility.
     *
     *  @param facility the name of the facility, e.g. "Authentication"
     *  @return true if the facility's system property is "true"
     */
    public static boolean enabled(String facility)
    {
        return Boolean.getBoolean(PROPERTY_PREFIX + facility);
    }

    /**
     *  Write a trace line to standard error.
     *
     *  @param source the object that traces
     *  @param message the message to write
     */
    public static void trace(Object source, String message)
    {
        // The line names the source's class so that the container's log shows who traced it.
        System.err.println(new StringBuffer().append(source.getClass().getName()).append(": ").append(message).toString());
    }
}
