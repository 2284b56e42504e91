package com.evterio.comm.feature.home

/** Which presentation the calendar widget uses: [NextEvent] shows the next event, [Agenda] shows a list. */
enum class CalendarWidgetLayout { NextEvent, Agenda }
