/*
 * Declares an empty interface that places no contract on implementers.
 */
package tools.search;

public interface Searcher {

}
