package org.test.flashtest.todo;

/** The 3x2 to-do widget; drawn like every size by ToDoWidget2x2. */
public class ToDoWidget3x2 extends ToDoWidget2x2 {
}
