package org.test.flashtest.todo;

/** The 1x2 to-do widget; drawn like every size by ToDoWidget2x2. */
public class ToDoWidget1x2 extends ToDoWidget2x2 {
}
