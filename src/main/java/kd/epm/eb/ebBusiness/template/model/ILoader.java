package kd.epm.eb.ebBusiness.template.model;

import java.util.function.Supplier;

/**
 * Builds template objects (R) from stored rows (T); the supplier gives the owner (O) of each
 * object built.
 */
public interface ILoader<T, R, O> {

    /**
     * dynaObjects are the stored rows; obj supplies the owner of each object built.
     */
    R loadDynaObject(T dynaObjects, Supplier<O> obj);
}
