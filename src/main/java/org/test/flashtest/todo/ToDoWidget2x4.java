package org.test.flashtest.todo;

/** The 2x4 to-do widget; drawn like every size by ToDoWidget2x2. */
public class ToDoWidget2x4 extends ToDoWidget2x2 {
}
