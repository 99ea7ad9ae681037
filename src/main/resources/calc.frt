( definitions and loops )
: fact 1 swap 1 do i * loop ;
: squares 1 do i sq . loop ;
." Squares: " 5 squares cr
." 10! = " 10 fact . cr
." sqrt 2 = " 2 sqrt . cr
