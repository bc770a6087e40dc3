/*
 * The shapes committed on the painting, in order, for undo and redo. Undo and redo move a mark
 * over the list; drawAll replays the shapes before the mark. A new shape drops the undone ones.
 */
package org.test.flashtest.fingerpainter;

import android.graphics.Canvas;

import java.util.ArrayList;

import shapes.Shape;

public class ShapeHistory {
    private final ArrayList<Shape> shapes = new ArrayList<>();
    /**
     * How many shapes, from the start of the list, are on the painting.
     */
    private int drawn;

    public void add(Shape shape) {
        shapes.subList(drawn, shapes.size()).clear();
        shapes.add(shape);
        drawn++;
    }

    public void clear() {
        shapes.clear();
        drawn = 0;
    }

    public boolean canUndo() {
        return drawn > 0;
    }

    public void undo() {
        if (canUndo()) {
            drawn--;
        }
    }

    public boolean canRedo() {
        return drawn < shapes.size();
    }

    public void redo() {
        if (canRedo()) {
            drawn++;
        }
    }

    public void drawAll(Canvas canvas) {
        for (int i = 0; i < drawn; i++) {
            shapes.get(i).draw(canvas);
        }
    }
}
