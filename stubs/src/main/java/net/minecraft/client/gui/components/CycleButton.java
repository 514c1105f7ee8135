// Stand-in for Minecraft's CycleButton (not the real game): a button that steps through a list of values.
package net.minecraft.client.gui.components;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The message reads "name: value". A press moves to the next value (wrapping), updates the
 * message and tooltip and reports the new value; setValue does not report.
 */
public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OptionInstance.TooltipSupplier<T> tooltipSupplier;
    private final OnValueChange<T> onValueChange;
    private int index;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, List<T> values, T value,
            Function<T, Component> valueStringifier, OptionInstance.TooltipSupplier<T> tooltipSupplier,
            OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.tooltipSupplier = tooltipSupplier;
        this.onValueChange = onValueChange;
        setValue(value);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier, T initialValue) {
        return new Builder<>(valueStringifier, initialValue);
    }

    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        return new Builder<Boolean>(value -> value ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF, initialValue)
                .withValues(List.of(true, false));
    }

    /**
     * This stub always steps forward, while Minecraft steps backward when Shift is held;
     * Minecraft's CycleButton also cycles on the mouse wheel, which this stub ignores.
     */
    @Override
    public void onPress() {
        index = (index + 1) % values.size();
        value = values.get(index);
        update();
        onValueChange.onValueChange(this, value);
    }

    public T getValue() {
        return value;
    }

    /** A value outside the list is shown; the next press then moves on from the last listed one. */
    public void setValue(T value) {
        int found = values.indexOf(value);
        if (found != -1) {
            index = found;
        }
        this.value = value;
        update();
    }

    private void update() {
        setMessage(CommonComponents.optionNameValue(name, valueStringifier.apply(value)));
        if (tooltipSupplier != null) {
            setTooltip(tooltipSupplier.apply(value));
        }
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static final class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private final T initialValue;
        private List<T> values = List.of();
        private OptionInstance.TooltipSupplier<T> tooltipSupplier;

        private Builder(Function<T, Component> valueStringifier, T initialValue) {
            this.valueStringifier = valueStringifier;
            this.initialValue = initialValue;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        public Builder<T> withTooltip(OptionInstance.TooltipSupplier<T> tooltipSupplier) {
            this.tooltipSupplier = tooltipSupplier;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, name, values, initialValue, valueStringifier,
                    tooltipSupplier, onValueChange);
        }
    }
}
