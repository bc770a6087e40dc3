package org.test.flashtest.todo;

/** The 3x1 to-do widget; drawn like every size by ToDoWidget2x2. */
public class ToDoWidget3x1 extends ToDoWidget2x2 {
}
