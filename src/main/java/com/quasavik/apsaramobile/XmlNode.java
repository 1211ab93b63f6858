/*
 * Plain holder of feed item text fields; the constructor sets only description and link, and the
 * rest start null.
 */
package com.quasavik.apsaramobile;

public class XmlNode {

    public String description, link, title, postDate, postImageLink, pubDate, duration, category, enclosure, guid, wfwCommentRSS, contentEncoded;

    public XmlNode(String description, String link){
        this.description = description;
        this.link = link;

    }
}
