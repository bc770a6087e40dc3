package org.test.flashtest.todo;

/** The 3x3 to-do widget; drawn like every size by ToDoWidget2x2. */
public class ToDoWidget3x3 extends ToDoWidget2x2 {
}
