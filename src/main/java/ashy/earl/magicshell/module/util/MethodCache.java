/*
 * Finds a method declared on one class by its name and parameter types through reflection, then
 * reuses it on every later call. invoke does the lookup lazily with double-checked locking on the
 * instance. A failed lookup is stored in mError and thrown again on each later call, and the
 * same-named methods it did find are logged. A parameter slot given AnyType.class matches any
 * type. Only getDeclaredMethods of the given class is searched, so inherited methods are not
 * found.
 */
package ashy.earl.magicshell.module.util;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MethodCache<Clazz, Return> {
    private static final String TAG = "MethodCache";

    /**
     * Clazz and params to identify the method
     */
    private final Class<Clazz> mClazz;
    /**
     * An empty array matches only a method with no parameters.
     */
    private final Class<?>[] mParams;
    /**
     * Method Name used for identify the method
     */
    private final String mName;

    /**
     * Cached lookup failure, so the search runs only once.
     */
    private volatile RuntimeException mError;

    /**
     * Volatile so that a method set inside the lock is seen by threads that read it outside the
     * lock.
     */
    private volatile Method mMethod;

    public MethodCache(Class<Clazz> clazz, String methodName, Class<?> ...params) {
        mClazz = clazz;
        mName = methodName;
        mParams = params;
    }

    public Return invoke(Clazz self, Object ...args) {
        if(mError != null) {
            throw mError;
        }
        if(mMethod == null) {
            synchronized (this) {
                // Checking mError here as well means that after a failure, later threads do not
                // repeat the search or the logging.
                if(mMethod == null && mError == null) {
                    Method method = findMethod(mClazz, mName, mParams);
                    if(method == null) {
                        mError = new RuntimeException(new NoSuchMethodException());
                        printMethods(mClazz, mName);
                    } else {
                        method.setAccessible(true);
                        mMethod = method;
                    }
                }
            }
            // A null mMethod after the lock means that this thread or another one recorded a
            // failure.
            if(mMethod == null) {
                throw mError;
            }
        }
        try {
            // The cast is unchecked, so a wrong Return type only fails where the caller uses the
            // value; self may be null for a static method.
            return (Return)mMethod.invoke(self, args);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // A SecurityException thrown by the target is rethrown unwrapped so callers can catch
            // it directly, while every other failure is wrapped.
            if(e.getCause() instanceof SecurityException) {
                throw (SecurityException)e.getCause();
            }
            throw new RuntimeException(e);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }


    @Keep
    private void notExist() {
        throw new RuntimeException("stub!");
    }

    /**
     * Logs every declared method that has the wanted name, so a signature mismatch can be told
     * apart from a missing method.
     */
    private static void printMethods(Class clazz, String methodName) {
        List<Method> methods = findMethods(clazz, methodName);
        if(methods == null || methods.isEmpty()) {
            Log.e(TAG, "no method found by name:" + methodName);
        } else {
            String msg = "-------------------------------------------------"
                    + '\n' + methodName + " for " + clazz;
            Log.e(TAG, msg);
            for(Method item : methods) {
                Log.e(TAG, " - " + item);
            }
        }

    }

    private static Method findMethod(Class clazz, String name, Class ...params) {
        if(clazz == null || TextUtils.isEmpty(name)) {
            return null;
        }
        for(Method method : clazz.getDeclaredMethods()) {
            if(name.equals(method.getName()) && equals(params, method.getParameterTypes())) {
                return method;
            }
        }
        return null;
    }

    /**
     * Example: {AnyType.class, int.class} matches (String, int) but not (String, long). A null or
     * empty array1 matches only a null or empty array2.
     */
    private static boolean equals(Class[] array1, Class[] array2) {
        if(array1 == null || array1.length == 0) {
            return array2 == null || array2.length == 0;
        }
        if(array1.length != array2.length) {
            return false;
        }
        for(int i = 0; i < array1.length; ++i) {
            Log.w("ddd", "-> " + array1[i] + " vs " + array2[i]);
            if(array1[i] != array2[i] && array1[i] != AnyType.class) {
                return false;
            }
        }
        return true;
    }

    private static List<Method> findMethods(Class clazz, String name) {
        if(clazz == null || TextUtils.isEmpty(name)) {
            return null;
        }
        List<Method> result = new ArrayList<>();
        for(Method method : clazz.getDeclaredMethods()) {
            if(name.equals(method.getName())) {
                result.add(method);
            }
        }
        return result;
    }
}
