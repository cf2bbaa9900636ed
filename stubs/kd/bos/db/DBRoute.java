// Stand-in for the form platform: names the database a query goes to (there is only one here).
package kd.bos.db;

public class DBRoute {

    private final String name;

    public DBRoute(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
