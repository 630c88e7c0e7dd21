/* Stand-in for the host platform API: a text held per language name such as zh_CN. */
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String get(Object lang);

    String getLocaleValue();
}
