/*
 * Declares an empty interface with no members.
 */
package foundation.log;

public interface ILog {
}
