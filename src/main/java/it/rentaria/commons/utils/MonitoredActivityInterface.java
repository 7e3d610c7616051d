/*
 * Contract for adding and removing ActivityLifeCycleListener instances on the implementing object.
 */
package it.rentaria.commons.utils;

public interface MonitoredActivityInterface
{
    public void addLifeCycleListener(ActivityLifeCycleListener listener);
    public void removeLifeCycleListener(ActivityLifeCycleListener listener);
}
