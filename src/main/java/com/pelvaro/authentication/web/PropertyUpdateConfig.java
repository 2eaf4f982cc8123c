package com.pelvaro.authentication.web;

/**
 *  The configuration object that a web application using the AuthenticationFilter
 *  puts into its ServletContext under AuthenticationFilter.CONFIG_OBJECT_KEY, with a
 *  timestamp under AuthenticationFilter.CONFIG_TIMESTAMP_KEY.  When the timestamp
 *  changes, the filter asks the new configuration whether it differs critically from
 *  the one the session started with.
 */
public interface PropertyUpdateConfig
{

    /**
     *  Compare this configuration with an earlier one.
     *
     *  @param previous the configuration that the session started with
     *  @return true if a property that authentication depends on has changed, so
     *          that the session must end
     */
    public boolean hasCriticalUpdates(PropertyUpdateConfig previous);
}
