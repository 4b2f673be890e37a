// Stand-in for the Qiyu Unicorn customer-service SDK, which no registry serves: only the members this app calls.
package com.qiyukf.unicorn.api;

/**
 * Where a consultation starts from: the page's address, its title and a custom note. The stand-in
 * service screen shows the title.
 */
public class ConsultSource {
    final String title;

    public ConsultSource(String uri, String title, String custom) {
        this.title = title;
    }
}
