package a.a.a.a.ssl;

import java.io.Serializable;
import java.util.EventListener;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread safe utility class to register listener of a event type.
 */
public class ListenerRegistry implements Serializable, Iterable<EventListener>{

  private static final long serialVersionUID = -1934227607974228213L;
  
  /**
   * Copy-on-write: each add or remove copies the list and iterators walk a snapshot, so listeners
   * may change during delivery. A listener added twice is held twice; remove drops one occurrence.
   */
  private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
  
  /**
   * Creates an empty registry.
   */
  public ListenerRegistry() {   
  }

  /**
   * Adds new listener to this registry.
   *
   * @param listener the listener to add
   */
  public void addListener(EventListener listener) {
    listeners.add(listener);
  }
  
  /**
   * Removes the listener.
   * @param listener the listener to remove
   */
  public void removeListener(EventListener listener) {
    listeners.remove(listener);
  }
  
  /**
   * Returns the number of listeners in this registry.
   */
  public int getListenerCount() {
    return listeners.size(); 
  }

  @Override
  public Iterator<EventListener> iterator() {
    return listeners.iterator();
  }
  
}
