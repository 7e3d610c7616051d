/*
 * One boolean query that implementers answer about whether a task is cancelled.
 */
package it.rentaria.commons.utils;

public interface TaskCancelHandler
{
    boolean isTaskCancelled();
}
