/*
 * Immutable feed summary built from native data. A null title becomes empty, a negative count is
 * clamped to zero, and links arrive as a flat string array that is decoded four strings at a time.
 */
package org.zenvovel.nativelib.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NetworkFeed {
  public static final class FeedLink {
    private final String rel;
    private final String href;
    private final String type;
    private final String title;

    private FeedLink(String rel, String href, String type, String title) {
      this.rel = rel;
      this.href = href;
      this.type = type;
      this.title = title;
    }

    public String getRel() {
      return rel;
    }

    public String getTitle() {
      return title;
    }

    /**
     * Only an exact match of the type string counts, so a null type gives false.
     */
    public boolean isOpdsFeed() {
      return "application/opds+json".equals(type);
    }
  }

  private final String title;
  private final int count;
  private final List links;

  NetworkFeed(String title, int count, String[] links) {
    this.title = title == null ? "" : title;
    this.count = Math.max(0, count);
    ArrayList result = new ArrayList<>();
    if (links != null) {
      // Each group is rel, href, type and title in that order; a trailing partial group is
      // dropped, so nine strings yield two links.
      for (int index = 0; index + 3 < links.length; index += 4) {
        result.add(new FeedLink(
          links[index],
          links[index + 1],
          links[index + 2],
          links[index + 3]
        ));
      }
    }
    this.links = Collections.unmodifiableList(result);
  }

  public String getTitle() {
    return title;
  }

  public int getCount() {
    return count;
  }

  public List getLinks() {
    return links;
  }
}
