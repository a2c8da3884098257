package data;

import java.util.Date;

/**
 * One posted comment on a stock: the poster's picture URL and name, when it was posted, and the
 * HTML body.
 */
public class Discuss {
    public String url;
    public String name;
    public Date time;
    public String body;
}
