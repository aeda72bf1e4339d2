/*
 * Defines an empty class that holds no state and adds no behaviour.
 */
package tools.search;

public class SolrSearch {

}
