package ru.bribelia.eda.businesslayer.filter;

/**
 * Carries a user id and a page of recipes given by start and count; userId is 0 when not given.
 */
public class RecipeFilter {

    private long userId;
    private int start;
    private int count;

    public RecipeFilter(int start, int count) {
        // This form leaves userId at 0, which means no user is given.
        this(0, start, count);
    }

    public RecipeFilter(long userId, int start, int count) {
        this.userId = userId;
        this.start = start;
        this.count = count;
    }

    public long getUserId() {
        return userId;
    }

    public int getStart() {
        return start;
    }

    public int getCount() {
        return count;
    }
}
