( a house drawn with lines and boxes )
: house 1 0 graph
  255 color 20 100 pixel 80 100 line 80 50 line 50 20 line 20 50 line 20 100 line
  16711680 color 40 70 pixel 20 30 box
  ." xsize ysize:" xsize . ysize .
  show ;
house
