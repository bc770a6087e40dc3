package org.test.flashtest.todo;

/** The 1x1 to-do widget; drawn like every size by ToDoWidget2x2. */
public class ToDoWidget1x1 extends ToDoWidget2x2 {
}
