/*
 * Stand-in for the content engine's nursery (component bus) API; see README.md.
 */
package neo.nursery;

import com.drasatia.nursery.Inject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The bus {@link BusFactory} makes: each component is created once from its configuration, then
 * kept; a name the configurator does not define goes to the parent bus.
 */
class NurseryBus implements Bus {

    private static final Logger LOGGER = Logger.getLogger(NurseryBus.class);

    private static final String CLASS_KEY = "$class";

    private final Configurator mConfigurator;

    private final Bus mParent;

    private final ClassLoader mClassLoader;

    private final String mName;

    private final Map<String, Object> mComponents = new HashMap<String, Object>();

    private final List<GenericService> mServices = new ArrayList<GenericService>();

    NurseryBus(Configurator pConfigurator, Bus pParent, ClassLoader pClassLoader, String pName) {
        mConfigurator = pConfigurator;
        mParent = pParent;
        mClassLoader = pClassLoader;
        mName = pName;
    }

    public String getName() {
        return mName;
    }

    public Bus getParent() {
        return mParent;
    }

    public synchronized Object lookup(String pName) throws BusException {
        if (pName == null) {
            throw new BusException("No component name given on bus " + mName);
        }
        String name = pName.startsWith("/") ? pName.substring(1) : pName;
        Object component = mComponents.get(name);
        if (component != null) {
            return component;
        }
        Map<String, String> configuration = mConfigurator == null ? null : mConfigurator.getConfiguration(name);
        if (configuration == null) {
            if (mParent == null) {
                throw new BusException("No component /" + name + " on bus " + mName);
            }
            return mParent.lookup(name);
        }
        return create(name, configuration);
    }

    private Object create(String pName, Map<String, String> pConfiguration) throws BusException {
        String className = pConfiguration.get(CLASS_KEY);
        if (className == null) {
            throw new BusException("Component /" + pName + " on bus " + mName + " has no " + CLASS_KEY);
        }
        Object component;
        try {
            component = Class.forName(className, true, mClassLoader).getConstructor().newInstance();
        } catch (Exception e) {
            throw new BusException("Can't create /" + pName + " of " + className + " on bus " + mName, e);
        }
        // Kept before it is configured, so components that refer to each other get the same instance.
        mComponents.put(pName, component);
        try {
            for (Map.Entry<String, String> entry : pConfiguration.entrySet()) {
                if (!entry.getKey().startsWith("$")) {
                    set(component, entry.getKey(), entry.getValue());
                }
            }
            if (component instanceof GenericService) {
                ((GenericService) component).start(null);
                mServices.add((GenericService) component);
            }
        } catch (BusException e) {
            mComponents.remove(pName);
            throw e;
        } catch (Exception e) {
            mComponents.remove(pName);
            throw new BusException("Can't configure /" + pName + " on bus " + mName, e);
        }
        LOGGER.debug("Created /" + pName + " on bus " + mName);
        return component;
    }

    private void set(Object pComponent, String pKey, String pValue) throws Exception {
        Class<?> type = pComponent.getClass();
        int dot = pKey.indexOf('.');
        if (dot > 0) {
            Method adder = findMethod(type, "add" + capitalize(pKey.substring(0, dot)), 2);
            if (adder != null && adder.getParameterTypes()[0] == String.class) {
                adder.invoke(pComponent, pKey.substring(dot + 1), convert(pValue, adder.getParameterTypes()[1]));
                return;
            }
        } else {
            Method setter = findMethod(type, "set" + capitalize(pKey), 1);
            if (setter != null) {
                setter.invoke(pComponent, convert(pValue, setter.getParameterTypes()[0]));
                return;
            }
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Inject.class) && !Modifier.isStatic(field.getModifiers())
                            && pKey.equals(keyOf(field.getName()))) {
                        field.setAccessible(true);
                        field.set(pComponent, convert(pValue, field.getType()));
                        return;
                    }
                }
            }
        }
        throw new BusException("No setter, adder or @Inject field for '" + pKey + "' in " + type.getName());
    }

    /** <code>mRealmId</code> is <code>realmId</code>, <code>loggedIn</code> stays. */
    private static String keyOf(String pFieldName) {
        String name = pFieldName;
        if (name.length() > 1 && name.charAt(0) == 'm' && Character.isUpperCase(name.charAt(1))) {
            name = name.substring(1);
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static String capitalize(String pName) {
        return Character.toUpperCase(pName.charAt(0)) + pName.substring(1);
    }

    /** A public method of that name and arity; one taking String is preferred. */
    private static Method findMethod(Class<?> pType, String pName, int pArity) {
        Method result = null;
        for (Method method : pType.getMethods()) {
            if (method.getName().equals(pName) && method.getParameterCount() == pArity
                    && (result == null || method.getParameterTypes()[pArity - 1] == String.class)) {
                result = method;
            }
        }
        return result;
    }

    private Object convert(String pValue, Class<?> pType) throws BusException {
        if (pType == String.class) {
            return pValue;
        }
        if (pType == boolean.class || pType == Boolean.class) {
            return Boolean.valueOf(pValue);
        }
        if (pType == int.class || pType == Integer.class) {
            return Integer.valueOf(pValue);
        }
        if (pType == URI.class) {
            return URI.create(pValue);
        }
        if (pType == Set.class) {
            Set<String> result = new LinkedHashSet<String>();
            for (String item : pValue.split(",")) {
                if (item.trim().length() > 0) {
                    result.add(item.trim());
                }
            }
            return result;
        }
        if (pType == Object.class && !pValue.startsWith("/")) {
            return pValue;
        }
        return lookup(pValue);
    }

    synchronized void destroy() {
        for (int i = mServices.size() - 1; i >= 0; i--) {
            try {
                mServices.get(i).stop(null);
            } catch (Exception e) {
                LOGGER.warn("Can't stop a service on bus " + mName, e);
            }
        }
        mServices.clear();
        mComponents.clear();
    }

    @Override
    public String toString() {
        return "Bus " + mName;
    }
}
