/*
 * Stand-in for the app's call-site record that its privacy hooks receive: the object called, the
 * caller and where the call stands.
 */
package com.bytedance.knot.base;

public class Context {
    public Object targetObject;
    public Object thisObject;
    public String thisClassName;
    public String thisMethodName;
    public String annotationDesc;

    public static Context createInstance(Object targetObject, Object thisObject, String thisClassName,
                                         String thisMethodName, String annotationDesc) {
        Context context = new Context();
        context.targetObject = targetObject;
        context.thisObject = thisObject;
        context.thisClassName = thisClassName;
        context.thisMethodName = thisMethodName;
        context.annotationDesc = annotationDesc;
        return context;
    }

    public static Context createInstance(Object targetObject, Object thisObject, String thisClassName,
                                         String thisMethodName, String annotationDesc, String simpleName) {
        return createInstance(targetObject, thisObject, thisClassName, thisMethodName, annotationDesc);
    }
}
