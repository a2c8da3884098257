package data;

/**
 * A news entry of a stock. Stock.news holds these; nothing in the app reads one yet.
 */
public class NewsItem {
}
