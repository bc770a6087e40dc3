package org.test.flashtest.todo;

/** The 4x3 to-do widget; drawn like every size by ToDoWidget2x2. */
public class ToDoWidget4x3 extends ToDoWidget2x2 {
}
