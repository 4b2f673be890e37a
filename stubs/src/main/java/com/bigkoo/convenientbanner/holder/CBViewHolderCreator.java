// Stand-in for the ConvenientBanner library, which no registry serves: only the members this app calls.
package com.bigkoo.convenientbanner.holder;

/**
 * Makes one page holder for each page of a ConvenientBanner.
 */
public interface CBViewHolderCreator<T> {
    T createHolder();
}
