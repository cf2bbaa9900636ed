// Stand-in for the form platform: the string cache a form page keeps between client calls.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
