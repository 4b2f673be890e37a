// Stand-in for the Qiyu Unicorn customer-service SDK, which no registry serves: only the members this app calls.
package com.qiyukf.unicorn.api;

/**
 * Where a consultation starts from: the page's address, its title and a custom note.
 */
public class ConsultSource {
    final String uri;
    final String title;
    final String custom;

    public ConsultSource(String uri, String title, String custom) {
        this.uri = uri;
        this.title = title;
        this.custom = custom;
    }
}
