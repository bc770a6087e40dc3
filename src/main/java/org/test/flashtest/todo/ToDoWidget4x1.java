package org.test.flashtest.todo;

/** The 4x1 to-do widget; drawn like every size by ToDoWidget2x2. */
public class ToDoWidget4x1 extends ToDoWidget2x2 {
}
