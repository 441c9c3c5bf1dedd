/*
 * Holds a widget option's resource and class names and its default value, which stays null until
 * set.
 */
package com.welledex.swank;

/**
 * One entry of a widget's option database: resource name, class name and default value (null
 * until first recorded), as reported by "configure -option".
 */
public class ResourceObject {

    public String resource;
    public String className;
    public String defaultVal = null;

    public ResourceObject(String resource, String className) {
        this.resource = resource;
        this.className = className;
    }
}
