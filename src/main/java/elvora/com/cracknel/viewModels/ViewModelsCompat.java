/*
 * Wraps an array of models into view models by reflection, using the first public one-argument
 * constructor that getConstructors returns.
 */
package elvora.com.cracknel.viewModels;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class ViewModelsCompat {

    /** One view model per model, through the view model's one-argument constructor. */
    public static <VM> List<VM> createViewModels(Class<VM> viewModelClass, Object[] models) {
        List<VM> viewModels = new ArrayList<>();
        try {
            for (Constructor<?> constructor : viewModelClass.getConstructors()) {
                if (constructor.getParameterTypes().length == 1) {
                    for (Object model : models) {
                        // A model of the wrong type makes newInstance throw
                        // IllegalArgumentException directly, unwrapped; an exception thrown by the
                        // constructor itself is a ReflectiveOperationException and is rethrown
                        // below.
                        viewModels.add(viewModelClass.cast(constructor.newInstance(model)));
                    }
                    // With an empty models array this returns an empty list, as long as such a
                    // constructor exists.
                    return viewModels;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(viewModelClass + " can't wrap the models", e);
        }
        throw new IllegalArgumentException(viewModelClass + " has no one-argument constructor");
    }
}
