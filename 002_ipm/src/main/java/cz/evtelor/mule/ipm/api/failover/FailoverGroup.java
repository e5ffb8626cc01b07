package cz.evtelor.mule.ipm.api.failover;

import java.util.List;

/**
 * For operation if at least one of the group is up then all group is up or down.
 * 
 * @param <T> the extension of {@code FailoverHost}
 *
 */
public interface FailoverGroup<T> {

    /**
     * Return list of managed hosts.
     * 
     * @return list of hosts
     */
    List<T> getHosts();

    /**
     * Return the size of group.
     * 
     * @return items in group
     */
    int size();

    /**
     * Add host to group.
     * 
     * @param host the host to be added
     */
    void add(T host);

    /**
     * Remove host from group.
     * 
     * @param host the host to be removed
     * @return the removed host
     */
    T remove(T host);

    /**
     * Return specific {@code FailoverHost} based on name and index in group/list.
     * 
     * @param name the host name
     * @param index the index position in group
     * @return found {@code FailoverHost} or {@code null}
     */
    T get(String name, int index);

}
