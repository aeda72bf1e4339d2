/*
 * Offers a main entry point that ignores its arguments and returns immediately.
 */
package tools.search;

public class XapianSearcher {

    public static void main(String[] args) {
    }

}
