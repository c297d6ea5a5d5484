/*
 * Pairs a key, which picks the event's serial queue, with work run.
 */
package event.bus;

public abstract class KeyedEvent<K>
{
  abstract public K key();
  abstract public void run();
}
