/*
 * Models one application design and loads it from a file read by the JDK XMLDecoder. Components
 * are found by case-insensitive name. The global-variable bean, named Global, is kept apart from
 * the component list, and ResolvedVariable falls back to it when no component matches. The typed
 * resolve methods build a ResolvedVariable and reject any whose resolved type differs from the one
 * asked for. copyTransientProperties moves runtime state from an older design into this one.
 */
package com.norsavia.design;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringArrayVariable;
import com.norsavia.design.variables.IResolvedStringVariable;
import com.norsavia.design.variables.ResolvedVariable;
import com.norsavia.utils.InvalidArgumentException;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * An application design: its components, the global variables, its threads and how it starts.
 * The design file is the design written by java.beans.XMLEncoder, as XMLDecoder reads it.
 */
public class Design {

    /**
     * The getters return these live lists, so callers add components and threads to them directly.
     */
    private final List<DesignComponent> componentList = new ArrayList<>();
    private final GAppBean globalVariablesBean = new GAppBean();
    private final List<GAppThread> gAppThreads = new ArrayList<>();
    private final GAppStartupInfo startupInfo = new GAppStartupInfo();
    private boolean logUIUpdates = false;

    public Design() {
        // This is the name ResolvedVariable matches, in any case, for Global.key names; a
        // component also named Global is matched first and hides these variables.
        globalVariablesBean.setName("Global");
    }

    /**
     * Reads a design file
     *
     * @param editing true when the design is opened to be edited, false when it is run
     */
    public static Design loadDesign(File file, boolean editing) throws Exception {
        // The lambda can only write to the one-slot array, which records the first decoding error;
        // XMLDecoder reports errors to the listener and keeps reading instead of throwing.
        Exception[] failure = new Exception[1];
        Object loaded;

        try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)), null, (ex) -> {
            if (failure[0] == null) {
                failure[0] = ex;
            }
        })) {
            // Only the first object in the file is read; closing the decoder at the end of the try
            // also closes the file stream.
            loaded = decoder.readObject();
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            throw new Exception("No design in " + file.getAbsolutePath());
        }

        // This is checked after the read, so a file with any decoding error is rejected even when
        // an object came back.
        if (failure[0] != null) {
            throw new Exception("Error loading design " + file.getAbsolutePath() + ": " + failure[0], failure[0]);
        }
        if (!(loaded instanceof Design)) {
            throw new Exception("No design in " + file.getAbsolutePath());
        }
        return (Design) loaded;
    }

    public List<DesignComponent> getComponentList() {
        return componentList;
    }

    /**
     * @return the component of that name, in any case, or null
     */
    public DesignComponent getComponentFromName(String name) {
        // List order decides between names that differ only in case, because the first match wins;
        // a null name matches nothing.
        for (DesignComponent comp : componentList) {
            if (comp.getName().equalsIgnoreCase(name)) {
                return comp;
            }
        }
        return null;
    }

    /**
     * @return the bean of the design's global variables, which is not a component
     */
    public GAppBean getGlobalVariablesBean() {
        return globalVariablesBean;
    }

    public List<GAppThread> getGAppThreads() {
        return gAppThreads;
    }

    public GAppStartupInfo getStartupInfo() {
        return startupInfo;
    }

    public boolean isLogUIUpdates() {
        return logUIUpdates;
    }

    public void setLogUIUpdates(boolean logUIUpdates) {
        this.logUIUpdates = logUIUpdates;
    }

    public IResolvedNumberVariable resolveNumberVariable(String name) throws InvalidArgumentException {
        // For example, Tank.levels[2] on a number array resolves to NUMBER, so this method accepts
        // it and resolveNumberArrayVariable throws.
        return resolve(name, ResolvedVariable.NUMBER).getNumber();
    }

    public IResolvedNumberArrayVariable resolveNumberArrayVariable(String name) throws InvalidArgumentException {
        return resolve(name, ResolvedVariable.NUMBER_ARRAY).getNumberArray();
    }

    public IResolvedStringVariable resolveStringVariable(String name) throws InvalidArgumentException {
        return resolve(name, ResolvedVariable.STRING).getString();
    }

    public IResolvedStringArrayVariable resolveStringArrayVariable(String name) throws InvalidArgumentException {
        return resolve(name, ResolvedVariable.STRING_ARRAY).getStringArray();
    }

    public Data getNumberVariableValue(String name) throws InvalidArgumentException {
        // ResolvedVariable calls this for subscripts that are variable names, so
        // Grid.values[Ctl.row] reads Ctl.row here first.
        return resolveNumberVariable(name).getNumberValue();
    }

    private ResolvedVariable resolve(String name, int type) throws InvalidArgumentException {
        ResolvedVariable var = new ResolvedVariable(name, this);
        // An unresolved name has type 0, which no requested type equals, so bad names and wrong
        // types both throw; the message gives the type as its number.
        if (var.getVariableType() != type) {
            throw new InvalidArgumentException("No variable " + name + " of type " + type + " in design");
        }
        return var;
    }

    /**
     * Carries the runtime-only state, the transient fields, of each component of the old design
     * into the component of the same name and class in this one
     */
    public void copyTransientProperties(Design oldDesign, Logger logger) {
        for (DesignComponent comp : componentList) {
            DesignComponent oldComp = oldDesign.getComponentFromName(comp.getName());

            // Components are paired by case-insensitive name and skipped unless both beans have
            // exactly the same class, so every field found below exists on both.
            if (oldComp == null || oldComp.getGAppBean().getClass() != comp.getGAppBean().getClass()) {
                continue;
            }

            // Walks the bean's class and its superclasses up to, but not including, GAppBean, so
            // nothing is copied for a plain GAppBean.
            for (Class<?> beanClass = comp.getGAppBean().getClass(); beanClass != GAppBean.class; beanClass = beanClass.getSuperclass()) {
                for (Field field : beanClass.getDeclaredFields()) {
                    // Static fields belong to the class and are skipped. For the others the
                    // reference is copied, so both beans then share the same object.
                    if (Modifier.isTransient(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())) {
                        try {
                            field.setAccessible(true);
                            field.set(comp.getGAppBean(), field.get(oldComp.getGAppBean()));
                        }
                        catch (Exception ex) {
                            // A field that fails is logged and skipped, and the remaining fields
                            // and components still carry over.
                            logger.warn("Could not carry {} of component {} into the refreshed design", field.getName(), comp.getName(), ex);
                        }
                    }
                }
            }
        }
    }
}
